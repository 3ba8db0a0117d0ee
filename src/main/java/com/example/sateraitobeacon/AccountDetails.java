package com.example.sateraitobeacon;

/**
 * The active account's tenant and user id, set by MainActivity when it loads the account and read
 * by the services. Empty until an active account is loaded.
 */
public class AccountDetails {
    public static String tenant = "";
    public static String userId = "";

    public void setTenant(String tenant) {
        AccountDetails.tenant = tenant;
    }

    public void setUserId(String userId) {
        AccountDetails.userId = userId;
    }
}
