/*
 * Loads app configuration once, in the static initializer that runs on first use of the class. The
 * first line of the version.txt asset becomes appVersion, and values from the
 * production.properties asset are copied into the public static fields. The content language is
 * then picked from the device locale. With no application context both loaders return empty
 * results, so appVersion is empty and every property field is null; a key absent from the file
 * also leaves its field null.
 */
package com.obladex.prometheus.utils;

import android.content.Context;

import com.obladex.prometheus.PrometheusApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Properties;

import junit.framework.Assert;

public class PrometheusConfig {
	
	public static String apiServer;
	public static String apiKey;
	public static String s3UploadPath;
	public static String flurryKey;
	public static String hockeyKey;
	public static String helpshiftApiKey;
	public static String helpshiftDomain;
	public static String helpshiftAppId;
	public static String sumologicLogSource;
	public static String parseAppId;
	public static String parseClientKey;
	public static String language;
	
	public static String appGalleryHost;
	public static String appGalleryUrl;
	
	public static String runkeeperNotifyUrl;
	public static String mapmyfitnessNotifyUrl;
	
	public static String appVersion;
	
	//comma seperate
	private static String languagesSupport = "en,ar,de,es,fr,he,it,iw,ja,ko,ms,pt,ru,th,tr,zh";

	public static String appGalleryQQIntegration;
	
	static {
		appVersion = getAppVersion(PrometheusApplication.getContext());
		Properties prop = getProperties(PrometheusApplication.getContext());
		
		PrometheusConfig.apiServer = prop.getProperty("API_SERVER_V8");
		PrometheusConfig.apiKey = prop.getProperty("API_KEY");
		PrometheusConfig.s3UploadPath = prop.getProperty("S3_UPLOAD_PATH");
		PrometheusConfig.flurryKey = prop.getProperty("FLURRY_KEY");
		PrometheusConfig.hockeyKey = prop.getProperty("HOCKEYAPP_KEY");
		PrometheusConfig.helpshiftApiKey = prop.getProperty("HELPSHIFT_API_KEY");
		PrometheusConfig.helpshiftDomain = prop.getProperty("HELPSHIFT_DOMAIN");
		PrometheusConfig.helpshiftAppId = prop.getProperty("HELPSHIFT_APP_ID");
		PrometheusConfig.sumologicLogSource = prop.getProperty("SUMOLOGIC_LOG_SOURCE");
		PrometheusConfig.parseAppId = prop.getProperty("PARSE_APP_ID");
		PrometheusConfig.parseClientKey = prop.getProperty("PARSE_CLIENT_KEY");
		PrometheusConfig.appGalleryHost = prop.getProperty("APPGALLERY_HOST");
		PrometheusConfig.appGalleryUrl = prop.getProperty("APPGALLERY_URL");
		PrometheusConfig.runkeeperNotifyUrl = prop.getProperty("RUNKEEPER");
		PrometheusConfig.mapmyfitnessNotifyUrl = prop.getProperty("MAPMYFITNESS");
		PrometheusConfig.appGalleryQQIntegration = prop.getProperty("APPGALLERY_QQ_INTEGRATION_URI");

		// Runs last; it is public, so language can be recomputed later without reloading the
		// properties.
		reloadCurrentLocale();
	}

	public static String getAppVersion(Context context) {
		String version = "";
		if (context == null) return version;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("version.txt"), "UTF-8"));
			String str = reader.readLine();
			// A missing or blank first line leaves the version as the empty string.
			if (str != null && !"".equals(str)) {
				version = str;
			}
			reader.close();
			
		} catch (IOException e) {
			// An unreadable asset fails a JUnit assertion, which throws AssertionFailedError
			// instead of returning.
			Assert.assertTrue("Cannot load version file!", false);
		}
		return version;
	}
	
	public static Properties getProperties(Context context) {
		Properties prop = new Properties();
		
		if(context == null)
			return prop;
		
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("production.properties"), "UTF-8"));
			// Loading from a UTF-8 Reader avoids the ISO-8859-1 decoding that Properties applies
			// to byte streams.
			prop.load(reader);
			reader.close();
		} catch (IOException e) {
			Assert.assertTrue("Cannot load configurations file!", false);
		}
		
		return prop;
	}
	
	/**
	 * Substring search: returns true whenever language occurs within languagesSupport, for example
	 * "fr" or "ja".
	 */
	public static boolean isSupported(String language)
	{
		//return false if not found
		if (languagesSupport.indexOf(language)>=0)
		{
			return true;
		}
		
		return false;
	}

	//pick up the language for current locale
	public static void reloadCurrentLocale()
	{
		// The language code is lowercased with the default locale, so "FR" becomes "fr".
		String locale = Locale.getDefault().getLanguage().toLowerCase(
				Locale.getDefault());
		
		//default to English if non found
		if (!isSupported(locale)) {
			locale = "en";
		} else {
			// Chinese is split by country: zh_CN gives "zh-hans", zh_TW gives "zh-hant", and any
			// other country, such as zh_HK, falls back to "en".
			if(locale.equals("zh"))
			{
				String res ="";
				String country = Locale.getDefault().getCountry().toLowerCase(
						Locale.getDefault());
				
				if(country.equals("cn"))
				{
					res="zh-hans";
				}
				else if(country.equals("tw"))
				{
					res="zh-hant";
				}
				else
				{
					res="en";
				}

				locale = res;
			}
		}

		PrometheusConfig.language = locale;
	}
}
