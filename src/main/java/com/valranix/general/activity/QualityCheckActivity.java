package com.valranix.general.activity;

/**
 * Declares an empty class with no members.
 */
public class QualityCheckActivity {
}
