/*
 * Holds string constants naming app builds: one MOTHER key and 57 city keys, from ABU_DHABI to
 * VIENNA in alphabetical order. Each city value is the word guide followed by a run of digits. The
 * values are opaque identifiers, not display names, so the whole string must match exactly.
 * Nothing here reads or loops over them.
 */
package com.quasanor.api;

/**
 * Every field is a static final String set to a literal, so the compiler copies the value into any
 * class that uses it. A changed value only reaches those classes once they are recompiled.
 */
public class Apps {


    /**
     * Same text as GoogAnalytics.APP_MOTHER, so the two compare equal with equals() though they
     * are separate fields.
     */
    public static final String MOTHER = "APP_MOTHER";

    /**
     * Keep both the guide prefix and the digits when adding or editing a key; dropping either
     * gives a different identifier.
     */
    public static final String ABU_DHABI = "guide1399395816259";

    public static final String AMSTERDAM = "guide1399395864962";

    public static final String ATHENS = "guide1399395905978";

    public static final String ATLANTA = "guide1399395949002";

    public static final String AUSTIN = "guide1399395988664";

    public static final String BANGKOK = "guide1399396047884";

    public static final String BARCELONA = "guide1399396118669";

    public static final String BEIJING = "guide1399396161659";

    public static final String BERLIN = "guide1399396215534";

    public static final String BOSTON = "guide1399396258404";

    public static final String BRUSSELS = "guide1399396296749";

    public static final String BUENOS_AIRES = "guide1399396333662";

    public static final String CHICAGO = "guide1399396375191";

    public static final String COPENHAGEN = "guide1399396445868";

    public static final String DUBAI = "guide1399396523968";

    public static final String DUBLIN = "guide1399396567006";

    public static final String EDINBURGH = "guide1399396612293";

    public static final String FLORENCE = "guide1399396655505";

    public static final String GENEVA = "guide1399396698291";

    public static final String GLASGOW = "guide1399396751395";

    public static final String HAVANA = "guide1399396793850";

    public static final String HO_CHI_MINH_CITY = "guide1399396850225";

    public static final String HONG_KONG = "guide1399396896202";

    public static final String HONOLULU = "guide1399396945527";

    public static final String ISTANBUL = "guide1399397021507";

    public static final String KRAKOW = "guide1399397069166";

    public static final String KUALA_LUMPUR = "guide1399397108074";

    public static final String LAS_VEGAS = "guide1399397144491";

    public static final String LISBON = "guide1399397189041";

    public static final String LONDON = "guide1399397289175";

    public static final String LOS_ANGELES = "guide1399397382902";

    public static final String MADRID = "guide1399397443809";

    public static final String MIAMI = "guide1399397493203";

    public static final String MILAN = "guide1399397541780";

    public static final String MONTREAL = "guide1399397593112";

    public static final String MOSCOW = "guide1399397659431";

    public static final String MUMBAI = "guide1399397704977";

    public static final String NEW_DELHI = "guide1399397792141";

    public static final String NEW_ORLEANS = "guide1399397838310";

    public static final String NEW_YORK_CITY = "guide1399397934665";

    public static final String NICE = "guide1399397991027";

    public static final String OSLO = "guide1399398033286";

    public static final String PARIS = "guide1399398101517";

    public static final String PERTH = "guide1399398147316";

    public static final String PRAGUE = "guide1399398195141";

    public static final String REYKJAVIK = "guide1399398255447";

    public static final String ROME = "guide1399398305499";

    public static final String SAN_FRANCISCO = "guide1399398359974";

    public static final String SEATTLE = "guide1399398446709";

    public static final String SHANGHAI = "guide1399398511013";

    public static final String SINGAPORE = "guide1399398568969";

    public static final String STOCKHOLM = "guide1399398625805";

    public static final String SYDNEY = "guide1399398687321";

    public static final String TAIPEI = "guide1399398746471";

    public static final String VANCOUVER = "guide1399398809179";

    public static final String VENICE = "guide1399398860047";

    /**
     * The last key; new keys can go anywhere, as no code here relies on their order.
     */
    public static final String VIENNA = "guide1399398900153";


}
