/*
 * Names four kinds of layer action: add, delete, move and draw.
 */
package layer;

public enum LayerAction {

    ADD, DELETE, MOVE, DRAW

}
