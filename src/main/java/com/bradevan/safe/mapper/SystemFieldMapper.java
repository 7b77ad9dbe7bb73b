/*
 * Maps Fields entities to response DTOs for the system-field API. Single-field conversion is
 * written by hand in default methods, which also turn the identifier enum, option maps and module
 * contexts into their DTO forms. The one abstract list method is supplied by
 * SystemFieldMapperImpl, which loops over toSystemFieldResponseDTO. toSystemFieldsListResponseDTO
 * wraps that list with a count. Null inputs give null, except the list wrapper, which returns an
 * empty-count DTO.
 */
package com.bradevan.safe.mapper;

import com.bradevan.safe.dto.FieldOptionDTO;
import com.bradevan.safe.dto.ModuleContextDTO;
import com.bradevan.safe.dto.SystemFieldResponseDTO;
import com.bradevan.safe.dto.SystemFieldsListResponseDTO;
import com.bradevan.safe.enums.EnumFieldIdentifier;
import com.bradevan.safe.persistence.entity.Context;
import com.bradevan.safe.persistence.entity.Fields;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.mapstruct.Mapper;
import org.mapstruct.Named;
import org.mapstruct.factory.Mappers;

/**
 * componentModel "spring" lets the implementing class be injected as a bean, while INSTANCE serves
 * callers outside Spring.
 */
@Mapper(componentModel = "spring")
public interface SystemFieldMapper {

    /**
     * Mappers.getMapper loads the class named after this interface plus "Impl" from this package,
     * i.e. SystemFieldMapperImpl.
     */
    SystemFieldMapper INSTANCE = Mappers.getMapper(SystemFieldMapper.class);

    default SystemFieldResponseDTO toSystemFieldResponseDTO(Fields field) {
        if (field == null) {
            return null;
        }
        // Nested values go through the helper methods below, so null option or context lists stay
        // null rather than becoming empty.
        return SystemFieldResponseDTO.builder()
                .id(field.getId())
                .title(field.getTitle())
                .description(field.getDescription())
                .type(field.getType())
                .code(field.getCode())
                .identifier(enumToString(field.getIdentifier()))
                .isRequired(field.getIsRequired())
                .isCustomisable(field.getIsCustomisable())
                .allowedObjects(toFieldOptionDTOList(field.getAllowedObjects()))
                .moduleContexts(toModuleContextDTOList(field.getModuleContexts()))
                .build();
    }

    @Named("enumToString")
    default String enumToString(EnumFieldIdentifier identifier) {
        // Gives the enum constant's name, so null stays null.
        return identifier != null ? identifier.name() : null;
    }

    /**
     * The only abstract method, implemented by SystemFieldMapperImpl.
     */
    List<SystemFieldResponseDTO> toSystemFieldResponseDTOList(List<Fields> fields);

    default SystemFieldsListResponseDTO toSystemFieldsListResponseDTO(List<Fields> fields) {
        // A null list still yields a DTO, with null fields and totalCount 0.
        if (fields == null) {
            return SystemFieldsListResponseDTO.builder()
                    .fields(null)
                    .totalCount(0)
                    .build();
        }

        // totalCount is the input size; null entries map to null DTOs, so three fields give three
        // entries and a count of 3.
        List<SystemFieldResponseDTO> fieldDTOs = toSystemFieldResponseDTOList(fields);
        return SystemFieldsListResponseDTO.builder()
                .fields(fieldDTOs)
                .totalCount(fields.size())
                .build();
    }

    /**
     * Each option map is read by its "id" and "title" keys, and a missing key gives a null value
     * in the DTO.
     */
    default FieldOptionDTO toFieldOptionDTO(HashMap<String, String> option) {
        if (option == null) {
            return null;
        }
        return FieldOptionDTO.builder()
                .id(option.get("id"))
                .title(option.get("title"))
                .build();
    }

    /**
     * Order and length are kept, and null options become null entries.
     */
    default List<FieldOptionDTO> toFieldOptionDTOList(List<HashMap<String, String>> options) {
        if (options == null) {
            return null;
        }
        return options.stream()
                .map(this::toFieldOptionDTO)
                .collect(Collectors.toList());
    }

    /**
     * Copies only item type id, visibility and mandatory flag from the context.
     */
    default ModuleContextDTO toModuleContextDTO(Context context) {
        if( context == null) {
            return null;
        }
        return ModuleContextDTO.builder()
                .itemTypeId(context.getItemTypeId())
                .isVisible(context.getIsVisible())
                .isMandatory(context.getIsMandatory())
                .build();
    }

    /**
     * Order and length are kept, and null contexts become null entries.
     */
    default List<ModuleContextDTO> toModuleContextDTOList(List<Context> contexts) {
        if(contexts == null) {
            return null;
        }
        return contexts.stream()
                .map(this::toModuleContextDTO)
                .collect(Collectors.toList());
    }
}
