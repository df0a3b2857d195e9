package com.elvario.phosphoricons

/** Phosphor icons in this style. */
public object ThinGroup
