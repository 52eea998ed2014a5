package com.galtavik.turtle.resource;

public class ResourceLoader {
}
