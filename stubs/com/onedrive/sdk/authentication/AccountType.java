package com.onedrive.sdk.authentication;

/**
 * Stand-in for the OneDrive SDK's AccountType: a Microsoft account or an Azure Active Directory
 * one.
 */
public enum AccountType {
    MicrosoftAccount,
    ActiveDirectory
}
