package com.shiji.core.service;

/**
 * The log recorder of the framework.
 */
public interface ILogRecoderService {
}
