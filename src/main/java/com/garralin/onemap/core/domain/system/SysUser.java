/*
 * A user and the roles that ProcessInstanceService.pass checks against a process step's related
 * roles.
 */
package com.garralin.onemap.core.domain.system;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SysUser {

    private String id;

    private String username;

    private String alisname;

    private String xzqdm;

    private Set<SimpleRole> roles;
}
