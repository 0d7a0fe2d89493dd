// Stand-in for authlib's Property (com.mojang.authlib.properties.Property).
package com.mojang.authlib.properties;

public record Property(String name, String value) {
    public String getName() { return name; }
    public String getValue() { return value; }
}
