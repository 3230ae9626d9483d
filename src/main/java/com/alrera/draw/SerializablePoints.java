/*
 * Holds a list of CustomPoint values that can be serialized.
 */
package com.alrera.draw;

import java.io.Serializable;
import java.util.ArrayList;

public class SerializablePoints extends ArrayList<CustomPoint> implements Serializable{

}
