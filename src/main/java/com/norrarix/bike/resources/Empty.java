/*
 * A Resource subtype that adds no fields or methods of its own.
 */
package com.norrarix.bike.resources;

import com.norrarix.bike.utils.Resource;

public class Empty extends Resource {
}
