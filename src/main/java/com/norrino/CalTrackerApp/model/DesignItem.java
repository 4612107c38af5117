package com.norrino.CalTrackerApp.model;

/**
 * One row of the design_item table, held in Design's item list. No present code reads its
 * columns, so it has no members yet.
 */
public class DesignItem {
}
