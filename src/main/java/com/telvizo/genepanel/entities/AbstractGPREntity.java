/*
 * Gives every stored record type one Serializable base class, which the DAOs accept as their
 * entity type.
 */
package com.telvizo.genepanel.entities;

import java.io.Serializable;

/**
 * Common base of every record that a DAO of the gene panel program saves or reads.
 */
public abstract class AbstractGPREntity implements Serializable {

	private static final long serialVersionUID = 1L;
}
