/*
 * Converts between DTO and entity. toEntity passes the DTO's plain API key through the builder's
 * encrypting method, and toDto returns the decrypted key, so DTOs carry plain keys while entities
 * hold encrypted ones.
 */
package com.valdador.pwfl.administration.application.plusproxy;

class PlusProxyApplicationMapper {

    PlusProxyApplication toEntity(PlusProxyApplicationDto dto) {
        return PlusProxyApplication.builder()
                .id(dto.id())
                .name(dto.name())
                .defaultConfiguration(dto.defaultConfiguration())
                .url(dto.url())
                .encryptedApiKey(dto.apiKey())
                .build();
    }

    PlusProxyApplicationDto toDto(PlusProxyApplication entity) {
        return new PlusProxyApplicationDto(entity.getId(), entity.getName(), entity.isDefaultConfiguration(), entity.getUrl(), entity.getDecryptedApiKey());
    }
}
