/*
 * Supplies the one abstract method of SystemFieldMapper by passing each entity, in order, through
 * the interface's default toSystemFieldResponseDTO.
 */
package com.bradevan.safe.mapper;

import com.bradevan.safe.dto.SystemFieldResponseDTO;
import com.bradevan.safe.persistence.entity.Fields;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class SystemFieldMapperImpl implements SystemFieldMapper {
    @Override
    public List<SystemFieldResponseDTO> toSystemFieldResponseDTOList(List<Fields> fields) {
        if ( fields == null ) {
            return null;
        }

        // Sized to the input, and null elements become null entries, so the output length always
        // equals the input length.
        List<SystemFieldResponseDTO> list = new ArrayList<>( fields.size() );
        for ( Fields fields1 : fields ) {
            list.add( toSystemFieldResponseDTO( fields1 ) );
        }

        return list;
    }
}
