create table oa_favorate_sys
(
id int identity not null,
name varchar(255) null,
primary key (id)
)
