/*
 * Resolves drawable ids for categories and meta keys through a replaceable IconFinder. The static
 * methods delegate to whichever finder was last set, starting with the built-in default.
 */
package com.quasanor.util;

import com.quasanor.arrivalcore.core.Meta;
import com.quasanor.arrivalguides.R;

public class Icons {

    private static IconFinder finder = new IconFinder() {
        @Override
        public int getMetaIcon(String theKey) {
            // Linear search over Meta.INFO, read in parallel with Meta.ICONS. The first equal key
            // picks the icon at the same index, and no match falls back to the directions icon.
            for (int i = 0; i < Meta.INFO.length; i++) {
                if (Meta.INFO[i].equals(theKey)) {
                    return Meta.ICONS[i];
                }
            }
            return R.drawable.btn_directions_wht;
        }

        @Override
        public int getCategoryIcon(String theId) {
            try {
                // A non-numeric or null id throws here. The exception is printed and the wildcard
                // icon is returned, the same result as an id with no case.
                int id = Integer.parseInt(theId);
                switch (id) {
                    case 154:
                        // Cafes
                        return R.drawable.idx_ico_cafe_wht_120;
                    case 145:
                        // Eating
                        return R.drawable.idx_ico_eating_wht_120;
                    case 160:
                        // Bars
                        return R.drawable.idx_ico_bars_wht_120;
                    case 18063:
                        // See and do
                        return R.drawable.idx_ico_see_do_wht_120;
                    case 172:
                        return R.drawable.idx_ico_shopping_wht_120;

                    case 181:
                        // Essential info
                        return R.drawable.idx_ico_ess_info_wht;
                    case 173:
                        // Hotels
                        return R.drawable.idx_ico_hotel_wht_120;
                    case 9837:
                        // Events
                        return R.drawable.idx_ico_events_wht_120;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return R.drawable.idx_ico_wildcard_wht_120;
        }
    };

    /**
     * Replaces the finder for the whole process, so all later lookups go through it.
     */
    public static void setFinder(IconFinder iconFinder) {
        finder = iconFinder;
    }

    public static int getCategoryIcon(String arrivalId) {
        return Icons.finder.getCategoryIcon(arrivalId);
    }

    public static int getMetaIcon(String theKey) {
        return Icons.finder.getMetaIcon(theKey);
    }

}
