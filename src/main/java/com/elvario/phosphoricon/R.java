package com.elvario.phosphoricon;

public final class R {
    private R() {}
}
