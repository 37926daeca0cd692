package com.telvizo.genepanel.utility;

/**
 * The data file of one job, as its execution context records it.
 */
public class SureCallDataFile extends AbstractSureCallDataFile {
}
