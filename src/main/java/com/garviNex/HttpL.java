package com.garviNex;

interface HttpL {

    void onFinish(String response);

    void onError(Exception e);
}
