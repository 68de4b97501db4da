package com.evrarel.lib_protect;

public final class BuildConfig {
}
