package com.example.sateraitobeacon;

/**
 * App-wide account flags: isAccountDeleted is set once an account is deleted and cleared when
 * MainActivity loads an active account, and isRetrieveHistory holds while an active account is
 * loaded (GPS history and the END_APP report depend on it).
 */
public class AccountStatus {
    public static boolean isAccountDeleted = false;
    public static boolean isRetrieveHistory = false;
}
