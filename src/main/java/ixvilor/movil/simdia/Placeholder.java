/*
 * Empty class with no members or behaviour.
 */
package ixvilor.movil.simdia;

class Placeholder {
}
