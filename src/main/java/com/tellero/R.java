package com.tellero;

public final class R { private R() {} }
