package com.obrivel.obrivel;

/**
 * Constants common to other classes in the app.
 */
public final class CommonUtilities {

    /**
     * Base URL of the Demo Server (such as http://my_host:8080/gcm-demo)
     */
    static final String SERVER_URL = "http://203.0.113.45:8080/gcm-demo";

    /**
     * Google API project id registered to use GCM.
     */
    static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Tag used on log messages.
     */
    static final String TAG = "GB_GCM";

    /**
     * Intent extra key carrying the push message data.
     */
    static final String EXTRA_MESSAGE = "message";
    
    /**
     *  Action intent to send push message data to native code.
     */
    static final String PROCESS_MESSAGE_ACTION = "com.obrivel.obrivel.PROCESS_MESSAGE";
    
    /**
     * Notification preferences
     */
	static final String PREFERENCES = "gb_push_notifications";
	/**
	 * Intent extra key carrying the push bundle text into the launch intent.
	 */
	static final String PUSH_MESSAGE = "gb_message";

	
	/**
	 * SOUND related constants
	 */
	// Sound storage directory
	static final String SOUND_DIR = "sounds/"; 
	// Sound file extension in package
	static final String FILE_EXT = ".ogg";
}
