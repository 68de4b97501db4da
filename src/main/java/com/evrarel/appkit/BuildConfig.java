package com.evrarel.appkit;

public final class BuildConfig {
}
