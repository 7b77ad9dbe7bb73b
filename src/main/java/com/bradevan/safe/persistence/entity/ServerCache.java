/*
 * Key-value cache entry holding text, with a timestamp.
 */
package com.bradevan.safe.persistence.entity;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * A value kept server-side under a key (JSON text).
 */
@Getter
@Setter
public class ServerCache extends BaseEntity {

	private String key;

	private String value;

	private Date time;
}
