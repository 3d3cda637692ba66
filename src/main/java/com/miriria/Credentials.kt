/*
 * Builds an AWS credential provider chain that tries, in order, a web identity token file,
 * environment variables, the container endpoint, the instance profile, the given profile and
 * finally the SDK default chain. It returns the credentials from the first provider that succeeds.
 */
package com.miriria

import software.amazon.awssdk.auth.credentials.AwsCredentials
import software.amazon.awssdk.auth.credentials.AwsCredentialsProviderChain
import software.amazon.awssdk.auth.credentials.ContainerCredentialsProvider
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider
import software.amazon.awssdk.auth.credentials.EnvironmentVariableCredentialsProvider
import software.amazon.awssdk.auth.credentials.InstanceProfileCredentialsProvider
import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider
import software.amazon.awssdk.auth.credentials.WebIdentityTokenFileCredentialsProvider

/**
 * 여러 provider 를 순서대로 시도하여 자격증명을 얻는다. profileName 은 ProfileCredentialsProvider 에 전달된다.
 */
fun getAwsCredentials(profileName: String?): AwsCredentials =
    AwsCredentialsProviderChain
        .builder()
        .addCredentialsProvider(WebIdentityTokenFileCredentialsProvider.create())
        .addCredentialsProvider(EnvironmentVariableCredentialsProvider.create())
        .addCredentialsProvider(ContainerCredentialsProvider.create())
        .addCredentialsProvider(InstanceProfileCredentialsProvider.create())
        .addCredentialsProvider(ProfileCredentialsProvider.create(profileName))
        .addCredentialsProvider(DefaultCredentialsProvider.builder().build())
        .build()
        .use {
            // The chain is closed by use right after this call, so the caller gets one fixed set
            // of credentials, and the call throws if no provider can supply any.
            it.resolveCredentials()
        }
