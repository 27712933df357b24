package com.amazon.clouddrive.model;

/**
 * Stand-in for the Amazon Cloud Drive SDK's Suppress: warnings an upload may suppress.
 */
public enum Suppress {
    Deduplication
}
