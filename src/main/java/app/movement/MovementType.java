/*
 * Two-value switch that a receiving screen reads to pick its adjustment kind.
 */
package app.movement;

/** The two stock adjustments of the loss and exit screens, passed to them as an Intent extra. */
public enum MovementType {
    PERTE,
    SORTIE
}
