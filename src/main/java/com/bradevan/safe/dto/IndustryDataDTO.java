/*
 * Declares no fields, so the Lombok annotations generate nothing.
 */
package com.bradevan.safe.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class IndustryDataDTO {
}
