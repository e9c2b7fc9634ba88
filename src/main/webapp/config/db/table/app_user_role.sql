create table app_user_role
(
id varchar(50) not null,
userid int null,
roleid varchar(50) null,
primary key (id)
)
