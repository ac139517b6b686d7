package com.melrolia.safebox.activity;

/**
 * About page shown on phones whose manufacturer is not in R.array.mobile_phone_type.
 */
public class EvenwellAboutActivity extends AboutActivity {
}
