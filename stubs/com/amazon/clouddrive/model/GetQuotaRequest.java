package com.amazon.clouddrive.model;

/**
 * Stand-in for the Amazon Cloud Drive SDK's GetQuotaRequest: the signed-in account's quota.
 */
public class GetQuotaRequest {
}
