/*
 * Rewrites each outgoing request to carry an Authorization header of the form "Bearer <token>",
 * using the token fixed at construction.
 */
package com.quasano.quasano;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the saved token to every request of the authorized client.
 */
public class TokenAuthInterceptor implements Interceptor
{
    private String token;

    public TokenAuthInterceptor(String token)
    {
        this.token = token;
    }

    @Override
    public Response intercept(Chain chain) throws IOException
    {
        // header() replaces any Authorization header already on the request rather than adding a
        // second one.
        Request request = chain.request().newBuilder()
                .header("Authorization", "Bearer " + token)
                .build();
        return chain.proceed(request);
    }
}
