create table app_role
(
id varchar(50) not null,
name varchar(255) null,
primary key (id)
)
