package com.tormevex.base.http;

public interface IHttpJsonConvert {
    Object convert(String jsonData);
}
