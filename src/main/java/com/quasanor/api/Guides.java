package com.quasanor.api;

/**
 * Used to consume Guides as Objects.
 *
 */
public class Guides {


	public void getMyGuides(){

	}

	public void getGuides( int coords ){

	}


	public void getGuides( String cityName ){

	}


	public void getEditableGuides( String userid ){

	}

	public void saveGuide(){

	}

}
