/*
 * Holds four ids, each empty by default, pairing a source program and output with a target program
 * and input.
 */
package de.elroren.dhub2;

public class ProgramLink {
    public String sourceProgramId = "";
    public String sourceOutputId = "";
    public String targetProgramId = "";
    public String targetInputId = "";
}
