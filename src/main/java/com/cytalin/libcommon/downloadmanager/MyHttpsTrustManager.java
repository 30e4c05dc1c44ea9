package com.cytalin.libcommon.downloadmanager;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class MyHttpsTrustManager implements X509TrustManager {
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType){}

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType){}

    @Override
    public X509Certificate[] getAcceptedIssuers(){
        return null;
    }
}
