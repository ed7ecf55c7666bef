package com.dortavel.ipcbutlerframe.api;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

import com.dortavel.ipcbutlerframe.AppTestBase;
import com.fasterxml.jackson.databind.JsonNode;

/** The REST calls of the API job tests: each answer read as the JSON of its Result. */
abstract class ApiJobsBase extends AppTestBase {

    protected JsonNode get(String path) {
        return rest.getForObject(path, JsonNode.class);
    }

    protected JsonNode post(String path, Object body) {
        return post(path, body, new HttpHeaders());
    }

    protected JsonNode post(String path, Object body, HttpHeaders headers) {
        headers.setContentType(MediaType.APPLICATION_JSON);
        return rest.exchange(path, HttpMethod.POST, new HttpEntity<>(body, headers), JsonNode.class).getBody();
    }
}
