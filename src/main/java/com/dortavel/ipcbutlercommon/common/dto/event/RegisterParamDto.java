package com.dortavel.ipcbutlercommon.common.dto.event;

import java.util.List;

import lombok.Data;

/**
 * The "condition" of a black-list or white-list policy: the programs it names.
 */
@Data
public class RegisterParamDto {

    private List<RegisterDetailParamDto> programs;

    @Data
    public static class RegisterDetailParamDto {

        /** program name, e.g. the executable's name */
        private String name;
    }
}
