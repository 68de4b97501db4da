package com.evrarel.hidephotos;

public final class BuildConfig {
}
