package com.melrolia.DataCollect.Common;

public interface IComplete {
    void onComplete(Object objCmd);
}
