/*
 * Wraps a TelephonyManager, obtained once from the activity's system services, and hands three
 * identity queries straight to it.
 */
package com.cytelor.marmalade;

import android.content.Context;
import android.telephony.TelephonyManager;

public class TelephonyManagerProxy
{
	TelephonyManager         m_tm;
		
    public TelephonyManagerProxy(LoaderActivity activity)
    {			
        // Each getter uses m_tm without a null check, so it depends on this lookup.
        m_tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
    }
    
    public String getSubscriberId()
    {
    	return m_tm.getSubscriberId();
    }

    public String getLine1Number()
    {
    	return m_tm.getLine1Number();
    }
    
    public String getDeviceId()
    {
    	return m_tm.getDeviceId();
    }
}
