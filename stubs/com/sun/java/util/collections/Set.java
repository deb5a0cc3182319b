// Stand-in for the set type of a JDK 1.1 collections library, which no registry serves.
package com.sun.java.util.collections;

public interface Set {
    boolean add(Object element);
}
