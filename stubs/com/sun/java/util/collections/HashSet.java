// Stand-in for the hash set of a JDK 1.1 collections library, which no registry serves.
package com.sun.java.util.collections;

public class HashSet extends java.util.HashSet<Object> implements Set {
}
