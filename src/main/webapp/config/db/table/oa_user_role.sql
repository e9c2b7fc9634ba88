create table oa_user_role
(
id int identity not null,
userid int null,
roleid int null,
primary key (id)
)
