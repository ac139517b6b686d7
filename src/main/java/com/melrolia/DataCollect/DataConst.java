package com.melrolia.DataCollect;

public class DataConst {

    public enum SendStrategy {
        APP_LAUNCH,
        PERIOD
    }
}
