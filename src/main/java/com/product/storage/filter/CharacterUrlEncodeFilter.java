/*
 * Forwards each request, at most once per dispatch, either unchanged or, when forcing is enabled,
 * wrapped in a ParameterRequestWrapper built from a copy of its parameters.
 */
package com.product.storage.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 统一进行编码格式过滤
 */
public class CharacterUrlEncodeFilter extends OncePerRequestFilter {
	private boolean forceEncode = false;

	public CharacterUrlEncodeFilter(boolean forceEncode) {
		this.forceEncode = forceEncode;
	}

	/**
	 * Takes effect on the next request, since the flag is read anew in each filter call.
	 */
	public void setForceEncode(boolean forceEncode) {
		this.forceEncode = forceEncode;
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
			FilterChain filterChain) throws ServletException, IOException {
		ServletRequest newrequest = request;
		if (forceEncode) {
			// Copying into a new HashMap gives the wrapper its own mutable map, because the
			// servlet API returns an immutable parameter map.
			Map<String, String[]> paramMap = new HashMap<>(request.getParameterMap());
			newrequest = new ParameterRequestWrapper(request, paramMap);
		}
		filterChain.doFilter(newrequest, response);
	}
}
