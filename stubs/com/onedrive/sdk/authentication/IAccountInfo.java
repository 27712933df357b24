package com.onedrive.sdk.authentication;

/**
 * Stand-in for the OneDrive SDK's IAccountInfo: the signed-in account's type and token.
 */
public interface IAccountInfo {

    AccountType getAccountType();

    String getAccessToken();
}
