create table oa_code_owner
(
id int identity not null,
code_id int null,
user_id int null,
primary key (id)
)
