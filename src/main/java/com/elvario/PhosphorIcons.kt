/*
 * An empty object used only as the receiver for the style group extension properties.
 */
package com.elvario

public object PhosphorIcons
