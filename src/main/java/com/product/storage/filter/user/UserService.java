/*
 * Contract for resolving a user from a token and for fetching data ranges by token or post id.
 */
package com.product.storage.filter.user;

import java.util.List;

public interface UserService {
	UserTokenInfo getuserinfo(String token);

	List<DataRange> getDataRangeBytoken(String token);

	List<DataRange> getDataRangeBypostid(String postId);

	UserTokenInfo gettoken(String username, Object Object);
}
