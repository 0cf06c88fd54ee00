/*
 * Three named drawing modes; no behavior is attached to them here.
 */
package drawing;

public enum DrawMode {
    DRAW,
    COLORING,
    LEARNING
}
