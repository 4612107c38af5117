/*
 * Gives callers access to the BillingManager held by the implementing class.
 */
package com.norrino.CalTrackerApp.billing;

public interface BillingProvider {
  BillingManager getBillingManager();
}
