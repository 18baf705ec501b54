package br.com.pellevik.app.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service which allows the sync adapter framework to access the authenticator.
 */
public class UserAuthenticatorService extends Service
{
    // Instance field that stores the authenticator object
    private UserAuthenticator authenticator;

    /**
     * One authenticator per service instance. Every bind returns its binder, so all clients share
     * it.
     */
    @Override
    public void onCreate()
    {
        // Create a new authenticator object
        authenticator = new UserAuthenticator(this);
    }

    /*
     * When the system binds to this Service to make the RPC call
     * return the authenticator's IBinder.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // onCreate always runs before onBind, so the authenticator is set here.
        return authenticator.getIBinder();
    }
}
