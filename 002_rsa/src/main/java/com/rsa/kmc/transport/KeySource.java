package com.rsa.kmc.transport;

interface KeySource {

    KeyRecord getKey();

}
