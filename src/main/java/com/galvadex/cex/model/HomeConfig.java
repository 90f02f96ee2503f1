/*
 * Groups the settings reply into slider entries, countries, categories and version info. The three
 * lists start empty and are returned directly, so callers share the stored list. The nested
 * Slider, Category and VersionInfo types hold plain strings or a flag behind read-only getters.
 */
package com.galvadex.cex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The app settings reply (app_settings.php, kept in the file "appsetting"), read with Gson.
 * versions stays null when the reply has none.
 */
public class HomeConfig {
	private List<Slider> sliders = new ArrayList<Slider>();
	private List<CountryList> countries = new ArrayList<CountryList>();
	private List<Category> categories = new ArrayList<Category>();
	/**
	 * Callers must null-check getVersions before calling getUserVersion or isForceUpdate on it.
	 */
	private VersionInfo versions;

	public List<Slider> getSliders(){return sliders;}
	public List<CountryList> getCountries(){return countries;}
	public List<Category> getCategories(){return categories;}
	public VersionInfo getVersions(){return versions;}

	public static class Slider {
		private String url = "";
		private String imageUrl = "";
		private String description = "";

		public String getUrl(){return url;}
		public String getImageUrl(){return imageUrl;}
		public String getDescription(){return description;}
	}

	public static class Category {
		private String text = "";
		private String code = "";

		public String getText(){return text;}
		public String getCode(){return code;}
	}

	/**
	 * userVersion is a version code, compared as an integer with the installed one.
	 */
	public static class VersionInfo {
		private String userVersion = "";
		/**
		 * Stays false unless the reply sets it.
		 */
		private boolean forceUpdate = false;

		public String getUserVersion(){return userVersion;}
		public boolean isForceUpdate(){return forceUpdate;}
	}
}
