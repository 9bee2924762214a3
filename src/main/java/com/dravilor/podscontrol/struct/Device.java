/*
 * Immutable pair of a paired device's address and name; toString returns only the name, so list
 * adapters display names.
 */
package com.dravilor.podscontrol.struct;

/**
 * Сопряжённое устройство: адрес и имя
 */
public class Device {
    private final String address;
    private final String name;

    public Device(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return name;
    }
}
