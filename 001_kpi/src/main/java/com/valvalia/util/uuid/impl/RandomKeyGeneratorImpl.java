package com.valvalia.util.uuid.impl;

import java.util.UUID;

/**
 * Generates the UUIDs that identify UDCs across import and export: a new random UUID on each
 * call, upper-cased as wmd_field_uuid stores them.
 */
public class RandomKeyGeneratorImpl {

	public String generateUUID() {
		return UUID.randomUUID().toString().toUpperCase();
	}
}
